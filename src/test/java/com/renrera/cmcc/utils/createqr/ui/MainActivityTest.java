/*
 * Robolectric tests that drive MainActivity through its launcher intent, real buttons and menu,
 * covering preview, save, clear, back-to-exit and sign-in. Results from background work are
 * awaited with idleUntil; codes on screen or on disk are read back through decode. AndPermission's
 * permission screens are answered by answerPermissionRequest.
 */
package com.renrera.cmcc.utils.createqr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.renrera.cmcc.umclib.JumpUmcActivity;
import com.renrera.cmcc.utils.createqr21.R;
import com.yanzhenjie.permission.PermissionActivity;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
  private MainActivity activity;
  private EditText content;

  @Before
  public void startFromLauncher() {
    Context app = RuntimeEnvironment.getApplication();
    Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // setup() runs create, start, post-create, resume and visible, so the views and the action bar
    // exist before any test runs.
    activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
    content = activity.findViewById(R.id.et_content);
  }

  @Test
  public void startShowsTheScreenAndTheLoginMenu() {
    assertEquals("预览", ((Button) activity.findViewById(R.id.bt_preview)).getText().toString());
    assertEquals("保存", ((Button) activity.findViewById(R.id.bt_save)).getText().toString());
    assertEquals("清空", ((Button) activity.findViewById(R.id.bt_clear)).getText().toString());
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.imv_qr_preview).getVisibility());
    assertNotNull(activity.getActionBar());
    // The menu of an empty PopupMenu serves as a Menu to fill; true from onCreatePanelMenu means
    // the options menu would be shown.
    Menu menu = new PopupMenu(activity, null).getMenu();
    assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
    assertNotNull(menu.findItem(R.id.action_login));
  }

  @Test
  public void previewShowsTheTrimmedTextAsACode() throws Exception {
    content.setText("  hello qr  ");
    activity.findViewById(R.id.bt_preview).performClick();
    ImageView preview = activity.findViewById(R.id.imv_qr_preview);
    // Polls rather than asserting at once, since the code is made off the main thread and shown
    // from a posted task.
    idleUntil(() -> preview.getVisibility() == View.VISIBLE);
    Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
    // The bitmap is 20 pixels smaller than the view's height: a 300 px tall view gives a 280 px
    // wide code.
    assertEquals(preview.getHeight() - 20, shown.getWidth());
    assertEquals("hello qr", decode(shown));
  }

  @Test
  public void previewOfEmptyOrTooLongTextToasts() {
    content.setText("   ");
    activity.findViewById(R.id.bt_preview).performClick();
    idleUntil(() -> "请先输入要生成的内容".equals(ShadowToast.getTextOfLatestToast()));

    // new char[3000] is all zero chars, each replaced by x, giving 3000 bytes, more than the 2953
    // a QR code holds at most in byte mode.
    content.setText(new String(new char[3000]).replace('\0', 'x'));
    activity.findViewById(R.id.bt_preview).performClick();
    idleUntil(() -> "数据太大，无法处理".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.imv_qr_preview).getVisibility());
  }

  @Test
  public void saveWithPermissionWritesTheJpegAndToastsItsPath() throws Exception {
    content.setText(" saved text ");
    activity.findViewById(R.id.bt_save).performClick();
    // Saving first asks for storage permission through AndPermission; granting it lets the write
    // go ahead.
    answerPermissionRequest(true);
    idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("二维码成功保存到"));

    String path = ShadowToast.getTextOfLatestToast().substring("二维码成功保存到".length());
    String folder = Environment.getExternalStorageDirectory().getPath() + "/createQR/";
    // The file name is a timestamp to the second (four digits, then five pairs, joined by hyphens)
    // inside createQR under external storage.
    assertTrue(path, path.matches(folder + "\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}\\.jpg"));
    // Decoding the JPEG back gives the trimmed text, so compression left the code readable.
    assertEquals("saved text", decode(BitmapFactory.decodeFile(path)));
  }

  @Test
  public void saveOfEmptyTextToasts() {
    // Granting both permissions up front leaves the empty text as the only reason to refuse.
    shadowOf(activity.getApplication()).grantPermissions(
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.findViewById(R.id.bt_save).performClick();
    idleUntil(() -> "请先输入要生成的内容".equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(new File(Environment.getExternalStorageDirectory(), "createQR").exists());
  }

  @Test
  public void saveWithPermissionDeniedShowsTheSettingsDialog() {
    content.setText("text");
    activity.findViewById(R.id.bt_save).performClick();
    answerPermissionRequest(false);
    // Denial is answered with a dialog rather than a toast, so the test waits for one to appear.
    idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals("您拒绝了必要的存储权限，无法进行保存操作。请在设置中授权后重试！",
        shadowOf(dialog).getMessage().toString());
  }

  @Test
  public void clearEmptiesTheField() {
    content.setText("some text");
    activity.findViewById(R.id.bt_clear).performClick();
    assertEquals("", content.getText().toString());
  }

  @Test
  public void backTwiceWithinTwoSecondsExits() {
    // The first press only warns and keeps the screen; the second, well within two seconds,
    // finishes it.
    activity.onBackPressed();
    assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void loginMenuSignsInAndShowsTheToken() {
    // The menu item starts JumpUmcActivity carrying the app id and key that MainActivity passes.
    shadowOf(activity).clickMenuItem(R.id.action_login);
    Intent login = shadowOf(activity).getNextStartedActivity();
    assertEquals(JumpUmcActivity.class.getName(), login.getComponent().getClassName());
    assertEquals("YOUR_APP_ID", login.getStringExtra("appId"));
    assertEquals("YOUR_APP_KEY", login.getStringExtra("appKey"));

    // Setting up the started screen runs the sign-in; the token is a UUID string of 32 hex digits
    // plus 4 hyphens, 36 characters in all.
    JumpUmcActivity jump = Robolectric.buildActivity(JumpUmcActivity.class, login).setup().get();
    assertTrue(ShadowToast.getTextOfLatestToast().matches("登录成功：[0-9a-f-]{36}"));
    assertTrue(jump.isFinishing());
  }

  @Test
  public void loginWithoutAnAppIdShowsTheRefusal() {
    // An empty app id is refused, and the screen still finishes after the failure toast.
    JumpUmcActivity.launch(activity, "", "YOUR_APP_KEY");
    Intent login = shadowOf(activity).getNextStartedActivity();
    JumpUmcActivity jump = Robolectric.buildActivity(JumpUmcActivity.class, login).setup().get();
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败："));
    assertTrue(jump.isFinishing());
  }

  /**
   * Runs the PermissionActivity that AndPermission starts twice, first to ask whether a rationale
   * is due, then to request the permissions, and answers the request.
   */
  private void answerPermissionRequest(boolean grant) {
    // getNextStartedActivity takes the oldest started intent off the queue, so two calls get the
    // rationale check and then the request, in order.
    Intent rationaleCheck = shadowOf(activity).getNextStartedActivity();
    assertEquals(PermissionActivity.class.getName(), rationaleCheck.getComponent().getClassName());
    // The first activity only needs to run; its result is not inspected.
    Robolectric.buildActivity(PermissionActivity.class, rationaleCheck).setup();
    PermissionActivity permissionActivity = Robolectric.buildActivity(
        PermissionActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    ShadowActivity.PermissionsRequest asked = shadowOf(permissionActivity).getLastRequestedPermission();
    int[] results = new int[asked.requestedPermissions.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (grant) {
      // A grant is also recorded on the application, so later permission checks agree with the
      // answer.
      shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
    }
    permissionActivity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
  }

  /** The work runs on RxJava's threads and posts back to the main looper: idle it until done. */
  private static void idleUntil(BooleanSupplier done) {
    // Allows ten seconds of wall-clock time; a condition that is already true returns without
    // idling.
    long deadline = System.currentTimeMillis() + 10_000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      // Runs the tasks posted to the main thread so far, such as the one that shows a toast.
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /**
   * Reads the ARGB pixels row by row into ZXing's luminance source and decodes with a hybrid
   * binarizer; a missing or unreadable code throws, which fails the test.
   */
  private static String decode(Bitmap bitmap) throws Exception {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    return new QRCodeReader()
        .decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))))
        .getText();
  }
}
