/*
 * Renders text as a square QR bitmap with ZXing and, when a logo is given, draws it scaled in the
 * center of the bitmap.
 */
package com.solralix.util.twodimensioncode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

/** 生成二维码 */
public class EncodingHandler {

	/** size×size的二维码，logo不为空时缩放到logoSize放在中间 */
	public static Bitmap createCode(Context context, String content, int size, Bitmap logo, int logoSize) throws WriterException {
		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		// Level H is the highest error correction, so the code can still be read with the center
		// covered by the logo; the UTF-8 hint keeps non-ASCII content intact.
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
		// The matrix size is read back rather than assumed, and each set module becomes a black
		// pixel, the rest white, filled row by row.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		if (logo != null) {
			// The logo is scaled to a logoSize square and centered: with a 400 px matrix and
			// logoSize 80 it is drawn at (160, 160).
			new Canvas(bitmap).drawBitmap(Bitmap.createScaledBitmap(logo, logoSize, logoSize, true),
					(width - logoSize) / 2f, (height - logoSize) / 2f, null);
		}
		return bitmap;
	}
}
