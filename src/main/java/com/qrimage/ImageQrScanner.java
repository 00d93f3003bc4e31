/*
 * Decodes a QR code from an image file on disk with ZXing: the file is loaded as a bitmap, its
 * pixels are copied out, turned into black and white, and given to the QR reader. Every failure,
 * from an unreadable file to no code found, ends in null.
 */
package com.qrimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Finds and decodes a QR code in an image file.
 */
public class ImageQrScanner {
    private final Context context;

    public ImageQrScanner(Context context) {
        this.context = context;
    }

    /** The decoded QR code; null when the file is no image or holds no readable QR code. */
    public Result scan(String path) {
        Bitmap bitmap = path != null ? BitmapFactory.decodeFile(path) : null;
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel, so a 4000 x 3000 photo takes 12,000,000 ints, about 48 MB, on top of
        // the bitmap itself.
        int[] pixels = new int[width * height];
        // A stride equal to the width packs the rows back to back, which is the row-major layout
        // RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            // decode throws when no QR code is found or its checksum or format is bad; the catch
            // below turns all of these into null.
            return new QRCodeReader().decode(image);
        } catch (Exception e) {
            return null;
        }
    }
}
