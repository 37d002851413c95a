/*
 * Renders text as a barcode bitmap with ZXing. The writer produces a bit matrix, and each set bit
 * is copied into an ARGB bitmap as a black pixel and each clear bit as a white one. QR codes take
 * the same path with a square size.
 */
package ru.quaralix.cashbox.hw;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

public class QRUtil {
    public static Bitmap createQRCode(String text, int size) {
        return getBarcodeBmp(text, size, size, BarcodeFormat.QR_CODE.ordinal());
    }

    /**
     * type is the ordinal of com.google.zxing.BarcodeFormat. Returns null when the type names no
     * format or the content can't be encoded in it.
     */
    public static Bitmap getBarcodeBmp(String content, int width, int height, int type) {
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.values()[type], width, height);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            // Rows are stored one after another, so pixel (x, y) sits at index y * w + x; with w
            // 280, pixel (3, 2) is index 563.
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception ex) {
            Log.d("lbpr", "barcode exception: " + ex.toString());
            return null;
        }
    }
}
