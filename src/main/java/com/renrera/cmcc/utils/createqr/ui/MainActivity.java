/*
 * Turns typed text into an 800×800 QR code and either previews it or saves it as a JPEG in a
 * createQR folder on external storage. Both actions run an Rx chain with four stages. An
 * empty-text check on the main thread opens a progress dialog, encoding runs on the computation
 * scheduler, the save path writes the file on the I/O scheduler, and results are handled back on
 * the main thread. Saving first asks AndPermission for storage access under request code 100, and
 * the annotated callbacks for that code start the save. Every chain goes into one
 * CompositeSubscription, which is unsubscribed on destroy.
 */
package com.renrera.cmcc.utils.createqr.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.renrera.cmcc.baselib.ui.BaseActivity;
import com.renrera.cmcc.baselib.util.BackExitHelper;
import com.renrera.cmcc.baselib.util.ContextHolder;
import com.renrera.cmcc.baselib.util.DensityUtil;
import com.renrera.cmcc.baselib.util.KeyboardUtil;
import com.renrera.cmcc.baselib.util.ToastUtil;
import com.renrera.cmcc.umclib.JumpUmcActivity;
import com.renrera.cmcc.utils.createqr.qrcode.QrCodeEncoder;
import com.renrera.cmcc.utils.createqr21.R;
import com.yanzhenjie.permission.PermissionNo;
import com.yanzhenjie.permission.PermissionYes;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MainActivity extends BaseActivity implements View.OnClickListener {

  private Button previewButton;
  private Button saveButton;
  private Button clearButton;
  private EditText inputText;
  private ImageView previewImage;

  /**
   * Holds every running chain so that onDestroy can stop them all at once.
   */
  private CompositeSubscription subscriptions = new CompositeSubscription();
  /**
   * Shared by preview and save; each non-empty run replaces it with a new dialog, and the end of
   * the chain dismisses whichever dialog is current.
   */
  private ProgressDialog progressDialog;

  @Override
  public int getLayoutId() {
    return R.layout.activity_main;
  }

  @Override
  public void initViews(Bundle savedInstanceState) {
    // The shared context is set here before anything on this screen reads it, such as the toast
    // shown by BackExitHelper.
    ContextHolder.init(this.getApplicationContext());

    previewButton = (Button) findView(R.id.bt_preview);
    saveButton = (Button) findView(R.id.bt_save);
    inputText = (EditText) findView(R.id.et_content);
    clearButton=(Button) findView(R.id.bt_clear);
    previewImage = (ImageView) findView(R.id.imv_qr_preview);
    previewImage.setVisibility(View.INVISIBLE);

    saveButton.setOnClickListener(this);
    previewButton.setOnClickListener(this);
    clearButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    if(v==previewButton){
      KeyboardUtil.hideKeyboard(this);

      generateQrPreview(inputText.getText().toString().trim());
    }else if(v==saveButton){
      KeyboardUtil.hideKeyboard(this);

      // Request code 100 ties this request to the @PermissionYes(100) and @PermissionNo(100)
      // methods below, which are found on the callback object passed here.
      AndPermission.with(this)
          .permission(Permission.STORAGE)
          .callback(this)
          .requestCode(100)
          .rationale(new RationaleListener() {
            @Override
            public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
              // The rationale dialog explains the storage request before it is asked for again.
              AndPermission.rationaleDialog(MainActivity.this, rationale).show();
            }
          }).start();

    }else if(v==clearButton){
      inputText.setText("");
    }
  }

  @PermissionYes(100)
  private void getPermissionYes(List<String> grantedPermissions) {
    // The text is read at grant time, so edits made while the permission dialog was open are the
    // ones saved.
    saveQrCode(inputText.getText().toString().trim());
  }

  // 失败回调的方法，用注解即可，里面的数字是请求时的requestCode；
  @PermissionNo(100)
  private void getPermissionNo(List<String> deniedPermissions) {
    // Access is checked again here: if it is held, the save runs anyway, and only otherwise is the
    // settings dialog shown.
    if (AndPermission.hasPermission(this, Permission.STORAGE)) {
      saveQrCode(inputText.getText().toString().trim());
    } else {
      // 用自定义的提示语。
      AndPermission.defaultSettingDialog(this)
          .setMessage("您拒绝了必要的存储权限，无法进行保存操作。请在设置中授权后重试！")
          .show();
    }
  }

  /**
   * 生成二维码并预览
   * @param content 二维码中的内容
   */
  private void generateQrPreview(String content) {
    // Because of subscribeOn(main), the filter runs on the main thread and can show the dialog and
    // the toast. Encoding then moves to the computation scheduler, and the subscriber runs back on
    // the main thread.
    subscriptions.add(Observable.just(content)
        .filter(new Func1<String, Boolean>() {
          @Override
          public Boolean call(String url) {
            //内容不能为空
            if (url.length() > 0) {
              progressDialog = new ProgressDialog(MainActivity.this);
              progressDialog.setCancelable(false);
              progressDialog.setMessage("正在生成...");
              progressDialog.show();
              return true;
            } else {
              ToastUtil.show(getApplicationContext(), "请先输入要生成的内容");
              // Filtering out empty text still completes the chain, so onCompleted runs while
              // onNext never fires.
              return false;
            }
          }
        }).observeOn(Schedulers.computation()).map(new Func1<String, Bitmap>() {
          @Override
          public Bitmap call(String url) {
            //生成二维码
            return QrCodeEncoder.encode(url, 800, 800, null);
          }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Bitmap>() {
          @Override
          public void onCompleted() {
            // 内容为空时没有创建对话框
            if (progressDialog != null) {
              progressDialog.dismiss();
            }
          }

          @Override
          public void onError(Throwable e) {
            progressDialog.dismiss();
            // Input too large to encode arrives here as the encoder's RuntimeException, and its
            // message is shown directly.
            if (e instanceof RuntimeException) {
              ToastUtil.show(getApplicationContext(), e.getMessage());
            } else {
              ToastUtil.show(getApplicationContext(), "未知错误！");
            }
          }

          @Override
          public void onNext(Bitmap bitmap) {
            if (bitmap != null) {
              previewImage.setVisibility(View.VISIBLE);
              // The bitmap is rescaled to a square that fits the view's height less 10 dp on each
              // side; for example, if 10 dp is 30 px, a 300 px tall view gives 300 - 30 * 2 = 240
              // px.
              int length = previewImage.getHeight() - DensityUtil.dp2px(getApplicationContext(), 10.0F) * 2;
              previewImage.setImageBitmap(Bitmap.createScaledBitmap(bitmap, length, length, true));
            }
          }
        }));
  }

  /**
   * 生成二维码并保存
   * @param content 二维码中的内容
   */
  private void saveQrCode(String content) {
    subscriptions.add(Observable.just(content)
        .filter(new Func1<String, Boolean>() {
          @Override
          public Boolean call(String url) {
            //内容不能为空
            if (url.length() > 0) {
              progressDialog = new ProgressDialog(MainActivity.this);
              progressDialog.setCancelable(false);
              progressDialog.setMessage("正在保存...");
              progressDialog.show();
              return true;
            } else {
              ToastUtil.show(getApplicationContext(), "请先输入要生成的内容");
              return false;
            }
          }
        }).observeOn(Schedulers.computation()).map(new Func1<String, Bitmap>() {
          @Override
          public Bitmap call(String url) {
            //生成二维码
            return QrCodeEncoder.encode(url, 800, 800, null);
          }
        })
        .observeOn(Schedulers.io()).map(new Func1<Bitmap, String>() {
          @Override
          public String call(Bitmap bitmap) {
            String fileName;
            try {
              // Files are named by the current time to the second, so saves made in different
              // seconds get distinct names.
              File file = new File(getSaveDirectory(), currentTimestamp() + ".jpg");
              // try-with-resources closes the stream whether or not compression succeeds; 100 is
              // the highest JPEG quality.
              try (FileOutputStream out = new FileOutputStream(file.getAbsolutePath())) {
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                  fileName = file.getAbsolutePath();
                } else {
                  fileName = null;
                }
              }
            } catch (IOException e) {
              e.printStackTrace();
              fileName = null;
            }
            return fileName;
          }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
          @Override
          public void onCompleted() {
            // 内容为空时没有创建对话框
            if (progressDialog != null) {
              progressDialog.dismiss();
            }
          }

          @Override
          public void onError(Throwable e) {
            progressDialog.dismiss();
            if (e instanceof RuntimeException) {
              ToastUtil.show(getApplicationContext(), e.getMessage());
            } else {
              ToastUtil.show(getApplicationContext(), "未知错误！");
            }
          }

          @Override
          public void onNext(String fileName) {
            // A null path from the write step is reported as a short failure toast instead of the
            // long success toast.
            if (fileName != null) {
              ToastUtil.showLong(getApplicationContext(), "二维码成功保存到" + fileName);
            } else {
              ToastUtil.show(getApplicationContext(), "未知错误，保存失败！");
            }
          }
        }));
  }

  /**
   * 创建二维码的保存目录
   * @return 保存路径
   */
  private String getSaveDirectory() {
    //创建二维码的保存路径
    String folderPath = Environment.getExternalStorageDirectory().getPath() + "/createQR";
    File file = new File(folderPath);
    if (!file.exists()) {
      // mkdirs also creates any missing parent folders; if it fails, opening the file later throws
      // an IOException, which the save step turns into null.
      file.mkdirs();
    }

    return folderPath;
  }

  /**
   * 当前时间
   * @return 格式化后的时间字符串
   */
  private static String currentTimestamp() {
    // The pattern uses only dashes between fields, so the result can serve directly as a file
    // name; a new formatter is built on each call.
    return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss",
        Locale.CHINA).format(new Date(System.currentTimeMillis()));
  }

  @Override
  public void onBackPressed(){
    // Back presses go through the double-press helper, so the first press only shows a prompt.
    BackExitHelper.exitOnDoubleBack(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unsubscribing stops pending chains, so their callbacks no longer reach the views and dialog
    // of the destroyed screen.
    if (subscriptions != null && !subscriptions.isUnsubscribed()) {
      subscriptions.unsubscribe();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id){
      case R.id.action_login:
        // Starts the login screen from the umc library with the app id and key given here.
        JumpUmcActivity.launch(this,"YOUR_APP_ID","YOUR_APP_KEY");
        return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
