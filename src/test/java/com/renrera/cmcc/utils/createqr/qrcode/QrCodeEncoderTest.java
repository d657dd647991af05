/*
 * Checks that QrCodeEncoder.encode keeps the requested 800 px size and draws a solid red 400 px
 * logo, scaled down to 160 px, in the middle. Both centre lines must be red at the logo's two
 * edges and at its centre, and not red two pixels beyond either edge.
 */
package com.renrera.cmcc.utils.createqr.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeEncoderTest {

  @Test
  public void logoIsScaledToAFifthOfTheWidthOverTheCentre() {
    Bitmap logo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
    logo.eraseColor(Color.RED);
    Bitmap code = QrCodeEncoder.encode("https://example.com/logo", 800, 800, logo);

    assertEquals(800, code.getWidth());
    // 800 / 5 = 160 px of logo, from 320 to 479 on both axes.
    for (int at : new int[] {320, 400, 479}) {
      assertEquals(Color.RED, code.getPixel(at, 400));
      assertEquals(Color.RED, code.getPixel(400, at));
    }
    // 318 and 481 skip the edge pixels 319 and 480, so the check does not depend on exactly how
    // the logo's border pixels are drawn.
    for (int outside : new int[] {318, 481}) {
      assertNotEquals(Color.RED, code.getPixel(outside, 400));
      assertNotEquals(Color.RED, code.getPixel(400, outside));
    }
  }
}
