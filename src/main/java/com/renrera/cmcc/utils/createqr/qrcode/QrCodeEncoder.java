/*
 * Turns a string into a QR code bitmap with ZXing. The writer yields a bit matrix sized to the
 * requested width and height. Each module is copied into an ARGB pixel array as opaque black or
 * white, and an optional center image is then drawn over the result. Encoding failures surface as
 * a RuntimeException whose message callers show to the user.
 */
package com.renrera.cmcc.utils.createqr.qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * 编码二维码
 */
public class QrCodeEncoder {

  /**
   * 生成二维码图片
   * @param url 二维码中要生成的内容
   * @param width 二维码的宽
   * @param height 二维码的高
   * @param center 生成的二维码中间的图片
   * @return 二维码图片
   */
  public static Bitmap encode(String url, int width, int height, Bitmap center) {

    try {
      Map<EncodeHintType, Object> hints = new HashMap<>();
      hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
      // Level H keeps the code readable even when part of it is covered, which leaves room for a
      // center image.
      hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
      //生成二维矩阵,编码时指定大小
      BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, width, height, hints);

      //二维矩阵转为一维像素数组,也就是一直横着排了
      int[] pixels = new int[width * height];

      // Rows are filled in order, so pixel (x, y) lands at index y * width + x; for example, x=3
      // and y=2 in an 800-wide image give index 1603.
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          if (matrix.get(x, y)) {
            // 黑色块像素设置
            pixels[y * width + x] = 0xff000000;
          } else {
            //没有东西就设置为白色区域
            pixels[y * width + x] = 0xffffffff;
          }
        }
      }

      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      //将像素数组逐行读入二维码图片中,并将像素值赋值过去
      bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
      if (center != null) {
        bitmap = overlayLogo(bitmap, center);
      }
      return bitmap;
    } catch (WriterException e) {
      e.printStackTrace();
      // The checked WriterException becomes an unchecked exception whose message the caller
      // displays.
      throw new RuntimeException("数据太大，无法处理");
    }
  }

  /**
   * 绘制logo到二维码的中间
   * @param bitmap 要绘制的二维码图
   * @param logo 二维码中间要显示的小图
   * @return 绘制后的图片
   */
  private static Bitmap overlayLogo(Bitmap bitmap, Bitmap logo) {
    if (bitmap == null) {
      return null;
    }

    if (logo == null) {
      return bitmap;
    }

    int bmpW = bitmap.getWidth();
    int bmpH = bitmap.getHeight();
    int logoW = logo.getWidth();
    int logoH = logo.getHeight();

    // An empty code image yields null rather than an empty result.
    if (bmpW == 0 || bmpH == 0) {
      return null;
    }

    if (logoW == 0 || logoH == 0) {
      return bitmap;
    }

    // The logo is scaled to a fifth of the code width; for example, an 800 px code with a 200 px
    // logo gives 800 / 5 / 200 = 0.8.
    float scaleFactor = bmpW * 1.0f / 5 / logoW;
    Bitmap newBitmap = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888);
    try {
      Canvas canvas = new Canvas(newBitmap);
      canvas.drawBitmap(bitmap, 0, 0, null);
      // Scaling around the center pivot and then drawing the logo centered at its own size keeps
      // it centered after the scale is applied.
      canvas.scale(scaleFactor, scaleFactor, bmpW / 2, bmpH / 2);
      canvas.drawBitmap(logo, (bmpW - logoW) / 2, (bmpH - logoH) / 2, null);
      canvas.save(Canvas.ALL_SAVE_FLAG);
      canvas.restore();
    } catch (Exception e) {
      // Any drawing failure returns null, which encode passes on unchanged.
      newBitmap = null;
      e.getStackTrace();
    }
    return newBitmap;
  }
}
